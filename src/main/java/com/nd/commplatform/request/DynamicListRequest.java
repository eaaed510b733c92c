/*
 * Only fixes GuardedRequest's result type to a page list of DynamicInfo.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.DynamicInfo;
import com.nd.commplatform.entry.NdPageList;

public class DynamicListRequest extends GuardedRequest<NdPageList<DynamicInfo>> {
}
