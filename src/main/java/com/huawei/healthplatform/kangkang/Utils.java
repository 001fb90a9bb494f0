/*
 * Decodes single bytes from measurement frames and maps the diastolic-byte values that signal a
 * failed measurement to user-facing messages.
 */
package com.huawei.healthplatform.kangkang;

public class Utils {
	
    /**
     * Masks to 0–255; for example, (byte)0xE1, which is -31 signed, becomes 225 and can then match
     * the codes below.
     */
    public static int bytesToInt(byte src) {
        return src & 0xff;
    }
	
	 /**
	  * Eight values count as errors; any other reading, including 0, is accepted as a pressure.
	  */
	 public static boolean isCheckError(int errornum) {
	        if (errornum == 0xE1 ||
	            errornum == 0xE2 ||
	            errornum == 0xE3 ||
	            errornum == 0xE4 ||
	            errornum == 0x01 ||
	            errornum == 0x02 ||
	            errornum == 0x03 ||
	            errornum == 0x05
	            ) {
	            return true;
	        }
	        return false;
	    }
	    
	    /**
	     * The initial text is returned only for codes not matched below; each code that
	     * isCheckError accepts has its own message.
	     */
	    public static String getCheckErrorMSG(int errornum) {
	    	String errormsg = "设备连接错误";
	        if (errornum == 0xE1) {
	        	errormsg = "袖带缠绕不正确，请将袖带绑紧";
	        }else if(errornum == 0xE2){
	        	errormsg = "袖套缠绕太松；请将袖带绑紧";
	        }else if(errornum == 0xE3){
	        	errormsg = "请不要晃动手臂，请将袖带绑紧";
	        }else if(errornum == 0x01){
	        	errormsg = "信号太弱";
	        }else if(errornum == 0x02){
	        	errormsg = "错误信号";
	        }else if(errornum == 0x03){
	        	errormsg = "臂带中无压力";
	        }else if(errornum == 0x05){
	        	errormsg = "异常结果";
	        }else if(errornum == 0xE4){
	        	errormsg = "电池电压过低，请更换电池";
	        }
	        return errormsg;
	    }
}
