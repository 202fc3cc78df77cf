// Stand-in for the Meizu push SDK's SubAliasStatus: a status its push service reports.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
