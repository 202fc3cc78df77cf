// Stand-in for the OPPO (heytap) push SDK's message service for the older push service action.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
