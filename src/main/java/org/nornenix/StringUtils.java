package org.nornenix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 字符串工具类
 * 提供对象转换为字符串和字符串格式化功能
 */
public class StringUtils {
    
    /**
     * 将任意对象转换为String类型
     * @param value 要转换的对象
     * @return 转换后的字符串
     */
    public static String convertToString(Object value) {
        // null becomes an empty string rather than "null".
        if (value == null) {
            return "";
        }
        
        // 根据对象类型进行不同处理
        if (value instanceof Number) {
            // 浮点类型格式化为保留两位小数
            if (value instanceof Float || value instanceof Double) {
                // Only Float and Double are rounded, to two decimals: 2.5f gives "2.50". Other
                // Numbers such as BigDecimal keep their own toString. %.2f uses the default
                // locale's decimal separator.
                return String.format("%.2f", ((Number) value).doubleValue());
            } else {
                return value.toString();
            }
        } else if (value instanceof Date) {
            // 日期类型格式化
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof Boolean) {
            // 布尔类型转为中文
            return ((Boolean) value) ? "是" : "否";
        } else {
            // 其他类型直接转字符串
            return value.toString();
        }
    }
    
    /**
     * 将Map<String, Object>转换为Map<String, String>
     * @param params 原始参数Map
     * @param usePrefix 是否为key添加占位符前缀后缀
     * @param prefix 占位符前缀
     * @param suffix 占位符后缀
     * @return 转换后的Map<String, String>
     */
    public static Map<String, String> objectMapToStringMap(Map<String, Object> params, 
                                                         boolean usePrefix, 
                                                         String prefix, 
                                                         String suffix) {
        Map<String, String> stringParams = new HashMap<>();
        
        // A null map throws NullPointerException. The result is a HashMap, so the input's key
        // order is not kept.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            
            // 如果需要添加占位符前缀后缀
            if (usePrefix && prefix != null && suffix != null) {
                // Keys are wrapped only when both prefix and suffix are non-null. "name" becomes
                // "{{name}}" with the defaults.
                key = prefix + key + suffix;
            }
            
            // 转换值为字符串
            String value = convertToString(entry.getValue());
            stringParams.put(key, value);
        }
        
        return stringParams;
    }
    
    /**
     * 简化转换，默认为原始key添加{{}}
     * @param params 原始参数Map
     * @return 转换后的Map<String, String>
     */
    public static Map<String, String> objectMapToStringMap(Map<String, Object> params) {
        return objectMapToStringMap(params, true, "{{", "}}");
    }
    
    /**
     * 不添加占位符前缀后缀的简单转换
     * @param params 原始参数Map
     * @return 转换后的Map<String, String>
     */
    public static Map<String, String> objectMapToStringMapNoPrefix(Map<String, Object> params) {
        return objectMapToStringMap(params, false, null, null);
    }
    
    /**
     * 检查字符串是否为空
     * @param str 要检查的字符串
     * @return 如果字符串为null或空白字符串则返回true
     */
    public static boolean isEmpty(String str) {
        // A string of only whitespace counts as empty.
        return str == null || str.trim().isEmpty();
    }
    
    /**
     * 检查字符串是否不为空
     * @param str 要检查的字符串
     * @return 如果字符串不为null且不为空白字符串则返回true
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
    
    /**
     * 格式化金额为中文大写
     * @param amount 金额数值
     * @return 中文大写金额
     */
    public static String formatAmountToChinese(double amount) {
        // The unit index is the digit's position from the right: 0 is 圆, 4 is 万, 8 is 亿. This
        // covers integer parts of up to 12 digits.
        String[] units = {"圆", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟"};
        String[] nums = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        
        String result = "";
        // 格式化为保留两位小数
        String amountStr = String.format("%.2f", amount);
        // 分离整数部分和小数部分
        String integerPart = amountStr.split("\\.")[0];
        int intLength = integerPart.length();
        
        // 处理整数部分（元）
        for (int i = 0; i < intLength; i++) {
            int num = integerPart.charAt(i) - '0'; // 当前位数字
            int unitIndex = intLength - 1 - i; // 当前单位索引
            
            // A run of zeros adds a single 零, and a zero in the units place never adds one.
            // 1005.30 gives 壹仟零伍圆叁角.
            if (num != 0) { // 当前位不为0
                result += nums[num] + units[unitIndex];
            } else if (unitIndex == 0 || result.endsWith(nums[0])) {
                // 如果是个位或者前一位已经是零，不重复添加零
                continue;
            } else {
                result += nums[0]; // 添加零
            }
        }
        
        // 处理小数部分（角、分）
        String fractionPart = amountStr.split("\\.")[1];
        int jiao = fractionPart.charAt(0) - '0'; // 角
        int fen = fractionPart.charAt(1) - '0'; // 分
        
        // 处理特殊情况：如果整数部分为0且小数部分都为0，直接返回"零圆整"
        if (result.isEmpty() && jiao == 0 && fen == 0) {
            // A whole amount of zero reads 零圆整. A zero integer part with cents gives only the 角/分
            // part: 0.50 gives 伍角.
            return "零圆整";
        }
        
        if (!result.isEmpty()) {
            // 整数部分不为0，小数部分为0，添加"整"后返回
            if (jiao == 0 && fen == 0) {
                result += "整";
                return result;
            }
            // 整数部分不为0，小数部分不为0，添加"圆"
            if (!result.endsWith("圆")) {
                result += "圆";
            }
        }
        
        // 添加角分
        if (jiao != 0) {
            result += nums[jiao] + "角";
        }
        if (fen != 0) {
            // When 角 is zero, a 零 stands before 分.
            if (jiao == 0 && !result.endsWith("零")) {
                result += "零"; // 角为0，添加零
            }
            result += nums[fen] + "分";
        }
        
        return result;
    }
    
    /**
     * 转换日期为中文格式
     * @param date 日期对象
     * @param format 格式字符串
     * @return 格式化后的日期字符串
     */
    public static String formatDateToChinese(Date date, String format) {
        // A new SimpleDateFormat is created on every call. A null date or an invalid pattern
        // throws.
        return new SimpleDateFormat(format).format(date);
    }
    
    /**
     * 使用默认格式("yyyy年MM月dd日")转换日期为中文格式
     * @param date 日期对象
     * @return 格式化后的日期字符串
     */
    public static String formatDateToChinese(Date date) {
        return formatDateToChinese(date, "yyyy年MM月dd日");
    }
    
    /**
     * 添加字符串前缀和后缀
     * @param str 原始字符串
     * @param prefix 前缀
     * @param suffix 后缀
     * @return 添加前后缀后的字符串
     */
    public static String addPrefixAndSuffix(String str, String prefix, String suffix) {
        // Null parts are skipped, so all-null input returns "".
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
