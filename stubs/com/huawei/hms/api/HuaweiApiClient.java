// Stand-in for Huawei HMS's API client: only looked up by name, to tell that the HMS SDK is there.
package com.huawei.hms.api;

public class HuaweiApiClient {
}
