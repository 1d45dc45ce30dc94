/*
 * Documents call the matching visit overload from accept, so visitors dispatch on concrete
 * document type.
 */
package com.selnovio.fiberizer.document;

public interface Visitor {
    void visit(ScopeDocument scopeDocument);
    void visit(ReportDocument reportDocument);
    void visit(LinkMapDocument linkMapDocument);
    void visit(PowerMeterDocument powerMeterDocument);
    void visit(MeasResultsDocument measResultsDocument);
}
