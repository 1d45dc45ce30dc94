/*
 * Single-method callback that hands the clicked View to its implementer.
 */
package com.selnovio.linkmap.listeners;

import android.view.View;

public interface OnItemClickMainInfo {
    void onItemClickMainInfo(View v);
}
