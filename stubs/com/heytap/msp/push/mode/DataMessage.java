// Stand-in for the OPPO (heytap) push SDK's pass-through message: its content.
package com.heytap.msp.push.mode;

public class DataMessage {

    private String content;

    public String getContent() {
        return content;
    }
}
