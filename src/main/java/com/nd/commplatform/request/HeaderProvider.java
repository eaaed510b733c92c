/*
 * Supplies a list's header row: createHeaderView builds it and bindHeader fills it for each
 * position.
 */
package com.nd.commplatform.request;

import android.view.LayoutInflater;
import android.view.View;

public interface HeaderProvider {
    View createHeaderView(LayoutInflater layoutInflater);
    void bindHeader(View view, int position, Object data);
}
