/*
 * Checks that two pairs of helper classes give the same results for the same inputs. ContractUtils
 * and StringUtils must turn double amounts into identical Chinese capital-number strings.
 * util.StringUtil and StringUtils must agree on value-to-text conversion, placeholder maps, blank
 * checks, date formatting and key wrapping. Each case sends one input to both classes and compares
 * against a single expected string, so the two implementations must change together.
 */
package org.nornenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.nornenix.util.StringUtil;

/** Chinese money amounts and the text helpers of util.StringUtil and StringUtils. */
class StringTest {

    @Test
    void amountsInChineseCapitals() {
        // LinkedHashMap checks the cases in the order listed. Because the keys are Double, each
        // amount can appear only once. 1010 expects a single 零 for the empty hundreds place, and
        // 100010000 expects 零 between the 亿 and 万 groups.
        Map<Double, String> cases = new LinkedHashMap<>();
        cases.put(10.0, "壹拾圆整");
        cases.put(100.0, "壹佰圆整");
        cases.put(1000.0, "壹仟圆整");
        cases.put(1010.0, "壹仟零壹拾圆整");
        cases.put(10000.0, "壹万圆整");
        cases.put(10100.0, "壹万零壹佰圆整");
        cases.put(100000.0, "壹拾万圆整");
        cases.put(120000.0, "壹拾贰万圆整");
        cases.put(100010.0, "壹拾万零壹拾圆整");
        // A cent with no jiao expects 零壹分 and no trailing 整, which only whole amounts get.
        cases.put(1000000.01, "壹佰万圆零壹分");
        cases.put(100000000.0, "壹亿圆整");
        cases.put(100010000.0, "壹亿零壹万圆整");
        cases.put(10000.5, "壹万圆伍角");
        // Zero keeps 零圆整, but 0.05 and 0.5 expect no 圆 part at all.
        cases.put(0.0, "零圆整");
        cases.put(0.05, "零伍分");
        cases.put(0.5, "伍角");
        cases.put(1.05, "壹圆零伍分");
        cases.put(1005.0, "壹仟零伍圆整");
        cases.put(1005.3, "壹仟零伍圆叁角");
        cases.put(1234567.89, "壹佰贰拾叁万肆仟伍佰陆拾柒圆捌角玖分");
        for (Map.Entry<Double, String> c : cases.entrySet()) {
            // The amount is the failure message, so a failing case names its input.
            assertEquals(c.getValue(), ContractUtils.formatAmountToChinese(c.getKey()), "" + c.getKey());
            assertEquals(c.getValue(), StringUtils.formatAmountToChinese(c.getKey()), "" + c.getKey());
        }
    }

    @Test
    void textHelpersOfBothClasses() throws Exception {
        // The date is parsed and later formatted in the default time zone, so it comes back as the
        // same day.
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-08");
        Map<String, Object> params = new HashMap<>();
        // The float 2.5 is expected as "2.50" in the maps, with two fixed decimals, while
        // convertToString(3.14159) is expected as "3.14".
        params.put("n", 2.5f);
        params.put("d", date);
        // HashMap accepts a null value; every map is expected to turn it into "".
        params.put("none", null);

        assertEquals("", StringUtil.convertToString(null));
        assertEquals("3.14", StringUtil.convertToString(3.14159));
        assertEquals("1.5", StringUtil.convertToString(new BigDecimal("1.5")));
        assertEquals("7", StringUtils.convertToString(7));
        // Booleans become Chinese words rather than "false".
        assertEquals("否", StringUtils.convertToString(false));
        assertEquals("x", StringUtils.convertToString(new StringBuilder("x")));

        // The two-argument-free overload wraps each key in {{ and }}, as the lookups below show.
        for (Map<String, String> map : new Map[] {StringUtil.objectMapToStringMap(params),
                StringUtils.objectMapToStringMap(params)}) {
            assertEquals("2.50", map.get("{{n}}"));
            assertEquals("2026-03-08", map.get("{{d}}"));
            assertEquals("", map.get("{{none}}"));
        }
        assertEquals("2.50", StringUtil.objectMapToStringMap(params, true, "<", ">").get("<n>"));
        // StringUtils is expected to leave the key bare when the suffix is null, even with a
        // prefix given.
        assertEquals("2.50", StringUtils.objectMapToStringMap(params, true, "<", null).get("n"));
        assertEquals("2.50", StringUtil.objectMapToStringMapNoPrefix(params).get("n"));
        assertEquals("2.50", StringUtils.objectMapToStringMapNoPrefix(params).get("n"));

        // A string of spaces and tabs counts as empty, and so does null.
        assertTrue(StringUtil.isEmpty(" \t") && StringUtils.isEmpty(null));
        assertFalse(StringUtil.isNotEmpty("") || StringUtils.isNotEmpty(" "));
        assertTrue(StringUtil.isNotEmpty("a") && StringUtils.isNotEmpty("a"));

        assertEquals("2026年03月08日", StringUtil.formatDateToChinese(date));
        assertEquals("2026年03月08日", StringUtils.formatDateToChinese(date));
        // The second argument is a SimpleDateFormat-style pattern that replaces the default 年月日
        // form.
        assertEquals("2026/03", StringUtils.formatDateToChinese(date, "yyyy/MM"));
        assertEquals("", StringUtil.formatDateToChinese(null, "yyyy"));

        assertEquals("{{name}}", StringUtil.addPrefixAndSuffix("name", "{{", "}}"));
        // A null prefix or suffix adds nothing, and a null name gives "".
        assertEquals("name}", StringUtils.addPrefixAndSuffix("name", null, "}"));
        assertEquals("", StringUtils.addPrefixAndSuffix(null, null, null));
    }
}
