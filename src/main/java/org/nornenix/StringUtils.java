package org.nornenix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.nornenix.util.StringUtil;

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
        return objectMapToStringMap(params, true, StringUtil.DEFAULT_PREFIX, StringUtil.DEFAULT_SUFFIX);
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
        // Same rules as util.StringUtil, which holds the one implementation.
        return StringUtil.formatAmountToChinese(amount);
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
