/*
 * Validates account usernames and passwords against length and character-class rules, writing a
 * readable reason into errorMessage[0] and returning false at the first rule that fails. Length is
 * measured in GBK-encoded bytes, so each Chinese character counts as two, and the plain char count
 * is used if encoding throws. Callers must pass an array with at least one element to receive the
 * message.
 */
package com.milera.hellorf.util;

import java.util.regex.Pattern;

/**
 * 账号相关正则校验工具类
 */
public class PassportRegexUtil {

    /**
     * Whole-string match: only ASCII letters, digits, underscore and characters in the U+4E00 to
     * U+9FA5 CJK range are accepted.
     */
    private static final Pattern PATTERN_USERNAME_TYPE_1 = Pattern.compile("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$");
    /**
     * The password patterns are used with find(), so one character anywhere is enough to count
     * that class as present; \p{Punct} covers ASCII punctuation only.
     */
    private static final Pattern PATTERN_PASSWORD_TYPE_1 = Pattern.compile("[A-Z]+");
    private static final Pattern PATTERN_PASSWORD_TYPE_2 = Pattern.compile("[a-z]+");
    private static final Pattern PATTERN_PASSWORD_TYPE_3 = Pattern.compile("[0-9]+");
    private static final Pattern PATTERN_PASSWORD_TYPE_4 = Pattern.compile("[\\p{Punct}]+");

    private PassportRegexUtil(){
    }

    /**
     * 校验用户名
     * @param username 用户名
     * @param errorMessage 出错提示
     * @return 是否符合规则
     */
    public static boolean isValidUsername(String username, String[] errorMessage){
        if(username == null){
            errorMessage[0] = "用户名不能为空";
            return false;
        }
        int length = username.length();
        try {
            // GBK uses two bytes per Chinese character and one per ASCII character, so "张三ab"
            // measures 6, not 4.
            byte[] gbkBytes = username.getBytes("GBK");
            length = gbkBytes.length;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Both bounds are inclusive, so lengths 4 and 16 pass.
        if(length < 4 || length > 16){
            errorMessage[0] = "用户名长度必须 4-16 个字符";
            return false;
        }
        // Checked after length, so a name that is both too long and has bad characters reports
        // only the length error.
        if(!PATTERN_USERNAME_TYPE_1.matcher(username).matches()){
            errorMessage[0] = "用户名只能包含字母、中文、数字、下划线";
            return false;
        }
        return true;
    }

    /**
     * 校验密码
     * @param password 密码
     * @param errorMessage 出错提示
     * @return 是否符合规则
     */
    public static boolean isValidPassword(String password, String[] errorMessage){
        if(password == null){
            errorMessage[0] = "密码不能为空";
            return false;
        }
        int length = password.length();
        try {
            byte[] gbkBytes = password.getBytes("GBK");
            length = gbkBytes.length;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Same GBK byte measure as usernames; 6 and 20 are both accepted.
        if(length < 6 || length > 20){
            errorMessage[0] = "密码长度必须 6-20 个字符";
            return false;
        }
        // Counts how many distinct classes appear: "abc123" has lowercase and digits, giving 2 and
        // passing; "abcdef" gives 1 and fails.
        int typeCount = 0;
        if(PATTERN_PASSWORD_TYPE_1.matcher(password).find()){
            typeCount++;
        }
        if(PATTERN_PASSWORD_TYPE_2.matcher(password).find()){
            typeCount++;
        }
        if(PATTERN_PASSWORD_TYPE_3.matcher(password).find()){
            typeCount++;
        }
        if(PATTERN_PASSWORD_TYPE_4.matcher(password).find()){
            typeCount++;
        }
        if(typeCount < 2){
            errorMessage[0] = "密码中大写字母、小写字母、数字和标点符号至少包含2种";
            return false;
        }
        return true;
    }

}
