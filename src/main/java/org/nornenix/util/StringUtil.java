package org.nornenix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 字符串工具类
 * 提供合同生成过程中常用的字符串处理功能
 */
public final class StringUtil {
    
    /** 默认前缀 */
    public static final String DEFAULT_PREFIX = "{{";
    
    /** 默认后缀 */
    public static final String DEFAULT_SUFFIX = "}}";
    
    /**
     * 私有构造方法，防止实例化
     */
    private StringUtil() {
        throw new UnsupportedOperationException("工具类不应该被实例化");
    }
    
    /**
     * 将任意类型的值转换为字符串
     *
     * @param value 待转换的值
     * @return 转换后的字符串
     */
    public static String convertToString(Object value) {
        if (value == null) {
            return "";
        }
        
        if (value instanceof Number) {
            // Float和Double需要格式化为字符串
            if (value instanceof Float || value instanceof Double) {
                // Two decimals with half-up rounding, e.g. 3.14159 gives "3.14" and 2.0 gives
                // "2.00". Integer types and BigDecimal use toString unchanged.
                return String.format("%.2f", ((Number) value).doubleValue());
            }
            return value.toString();
        } else if (value instanceof Date) {
            // A new SimpleDateFormat per call, since instances are not thread-safe. This pattern
            // is fixed and does not read ContractConfig.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "是" : "否";
        } else {
            return value.toString();
        }
    }
    
    /**
     * 将Object类型的参数Map转换为String类型的参数Map
     *
     * @param params 包含各种类型值的Map
     * @param usePrefix 是否使用前缀后缀
     * @param prefix 前缀，若usePrefix为false则不考虑
     * @param suffix 后缀，若usePrefix为false则不考虑
     * @return 字符串形式的参数Map
     */
    public static Map<String, String> objectMapToStringMap(Map<String, Object> params, boolean usePrefix, String prefix, String suffix) {
        // A null params map throws NullPointerException.
        Map<String, String> stringParams = new HashMap<>(params.size());
        
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            
            // 如果需要使用前缀后缀，则进行处理
            if (usePrefix && prefix != null && suffix != null) {
                // Keys are wrapped only when both prefix and suffix are non-null, e.g. "name"
                // becomes "{{name}}".
                key = prefix + key + suffix;
            }
            
            stringParams.put(key, convertToString(entry.getValue()));
        }
        
        return stringParams;
    }
    
    /**
     * 将Object类型的参数Map转换为String类型的参数Map
     * 使用默认的前缀和后缀
     *
     * @param params 包含各种类型值的Map
     * @return 字符串形式的参数Map
     */
    public static Map<String, String> objectMapToStringMap(Map<String, Object> params) {
        return objectMapToStringMap(params, true, DEFAULT_PREFIX, DEFAULT_SUFFIX);
    }
    
    /**
     * 将Object类型的参数Map转换为String类型的参数Map
     * 不添加前缀和后缀
     *
     * @param params 包含各种类型值的Map
     * @return 字符串形式的参数Map
     */
    public static Map<String, String> objectMapToStringMapNoPrefix(Map<String, Object> params) {
        return objectMapToStringMap(params, false, null, null);
    }
    
    /**
     * 检查字符串是否为空
     *
     * @param str 待检查的字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().isEmpty();
    }
    
    /**
     * 检查字符串是否非空
     *
     * @param str 待检查的字符串
     * @return 是否非空
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
    
    /**
     * 将数字金额转换为中文大写金额
     *
     * @param amount 数字金额
     * @return 中文大写金额
     */
    public static String formatAmountToChinese(double amount) {
        // 中文金额单位
        String[] units = {"圆", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟"};
        // The units array has 12 entries, so the integer part may have at most 12 digits. A minus
        // sign gives a negative digit value and an out-of-range index.
        String[] nums = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        StringBuilder result = new StringBuilder();
        
        // 转换为整数和小数部分
        String amountStr = String.format("%.2f", amount);
        // Depends on "." being the decimal separator in the default locale; %.2f guarantees
        // exactly two fraction digits after it.
        String[] parts = amountStr.split("\\.");
        String integerPart = parts[0];
        int intLength = integerPart.length();
        
        // 从左向右依次添加数字和单位
        for (int i = 0; i < intLength; i++) {
            int num = integerPart.charAt(i) - '0';
            // Position counted from the right, e.g. in "1005" the leading 1 gets index 3 (仟) and
            // the 5 gets index 0 (圆).
            int unitIndex = intLength - 1 - i;
            
            // 处理零的情况
            if (num == 0) {
                if (unitIndex % 4 == 0 && unitIndex != 0
                        && integerPart.substring(Math.max(0, i - 3), i).matches(".*[1-9].*")) {
                    // A zero in the 万 or 亿 place still writes that unit when its group of four digits
                    // is not all zero, and a 零 just before the unit is dropped: 120000 gives 壹拾贰万.
                    if (result.charAt(result.length() - 1) == nums[0].charAt(0)) {
                        result.setLength(result.length() - 1);
                    }
                    result.append(units[unitIndex]);
                } else if (unitIndex != 0 &&
                    (result.length() <= 0 || result.charAt(result.length() - 1) != nums[0].charAt(0))) {
                    // Consecutive zeros collapse into one 零, e.g. 1005.30 becomes 壹仟零伍圆叁角.
                    // 不是圆位且前一个字符不是零时添加零
                    result.append(nums[0]);
                }
            } else {
                result.append(nums[num]).append(units[unitIndex]);
            }
        }
        // 去掉末尾的零: 100 gives 壹佰, not 壹佰零.
        if (result.length() > 0 && result.charAt(result.length() - 1) == nums[0].charAt(0)) {
            result.setLength(result.length() - 1);
        }
        
        // 处理小数部分
        String fractionPart = parts[1];
        int jiao = fractionPart.charAt(0) - '0';
        int fen = fractionPart.charAt(1) - '0';
        
        // 处理结尾
        if (result.length() == 0 && jiao == 0 && fen == 0) {
            // Only an amount that rounds to 0.00 reaches this.
            return "零圆整";
        }
        
        // 有整数部分时：确保以"圆"结尾，没有角分再以"整"结尾
        if (result.length() != 0 || (jiao == 0 && fen == 0)) {
            // A trailing zero digit never appended 圆, e.g. 10.50 builds 壹拾 here and ends as 壹拾圆伍角.
            if (!result.toString().endsWith("圆")) {
                result.append("圆");
            }
            if (jiao == 0 && fen == 0) {
                result.append("整");
                return result.toString();
            }
        }
        
        // 处理角和分
        if (jiao != 0) {
            result.append(nums[jiao]).append("角");
        }
        if (fen != 0) {
            if (jiao == 0 && (result.length() == 0 || !result.toString().endsWith("零"))) {
                // Marks the missing 角, e.g. 1.05 becomes 壹圆零伍分 and 0.05 becomes 零伍分.
                result.append("零");
            }
            result.append(nums[fen]).append("分");
        }
        
        return result.toString();
    }
    
    /**
     * 格式化日期为中文日期格式
     *
     * @param date 待格式化的日期
     * @param format 日期格式
     * @return 格式化后的字符串
     */
    public static String formatDateToChinese(Date date, String format) {
        // A null date gives an empty string rather than an exception.
        if (date == null) return "";
        return new SimpleDateFormat(format).format(date);
    }
    
    /**
     * 格式化日期为中文日期格式
     * 默认格式为：yyyy年MM月dd日
     *
     * @param date 待格式化的日期
     * @return 格式化后的字符串
     */
    public static String formatDateToChinese(Date date) {
        return formatDateToChinese(date, "yyyy年MM月dd日");
    }
    
    /**
     * 为字符串添加前缀和后缀
     *
     * @param str 待处理的字符串
     * @param prefix 前缀
     * @param suffix 后缀
     * @return 处理后的字符串
     */
    public static String addPrefixAndSuffix(String str, String prefix, String suffix) {
        // Null parts are skipped, so all-null input yields an empty string.
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        if (str != null) {
            sb.append(str);
        }
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }
}
