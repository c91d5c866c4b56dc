/*
 * Enum of client error kinds, each holding a fixed message; one is defined.
 */
package org.jivesoftware.smack;

public enum SmackError {  
    NO_RESPONSE_FROM_SERVER("No response from server.");  
  
    /** 
     * 发生异常的信息 
     */  
    private String  message;  
  
    private SmackError(String errMessage) {  
        message = errMessage;  
    }  
}
