// Stand-in for the Meizu push SDK's PushSwitchStatus: a status its push service reports.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
