package com.selnovio.filesystem;

import java.util.List;

/**
 * Chooses a name for a node whose name is already taken among its siblings.
 */
public interface NamesGenerator {
    Name generateAlternativeName(Name originalName, List<Name> siblingsNames);
}
