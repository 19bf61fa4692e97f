/*
 * Describes one printer protocol error by numeric code, symbolic name and text.
 */
package pl.elvobex.bifilar.posnet_online.errors;

public class Error {

    private int code = 0;
    private String str_code;
    private String desc;

    public Error(int code, String str_code, String desc) {
        this.code = code;
        this.str_code = str_code;
        this.desc = desc;
    }

    /**
     * Leaves code at 0 and both strings null. Errors.find returns such an object when no code
     * matches, and FramesSender treats code 0 as an unknown error.
     */
    public Error() {

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStr_code() {
        return str_code;
    }

    public void setStr_code(String str_code) {
        this.str_code = str_code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
