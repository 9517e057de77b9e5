/*
 * Turns a MetaDB object into a flat, length-prefixed string, and parses such a string back into a
 * case-insensitive map. convertToString walks the entity's properties, then appends the create and
 * update timestamps, the version and the id. Each item goes through appendValue, which gets a
 * one-character type code from getValueType and counts lengths in GBK bytes through strToBytes.
 * convertFromString reverses this by byte position, using getString to decode slices and getObject
 * to rebuild typed values.
 */
package com.obdenix.spirit.right.core.utils;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.base.metadb.IProperty;
import com.obdenix.base.metadb.PropertyDBType;
import com.obdenix.base.metadb.PropertyType;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * 这个类做一些字符串序列化的工作。
 */
public class StringSerializableUtils {
    /**
     * 字符串转换默认编码
     */
    private static final String ENCODING="GBK";
    /**
     * 将给定MetaDB数据库对象序列化为字符串，通常用于存储到数据表中。序列化的内容包括该实体拥有的IProperty定义的字段。
     * 注意，序列化内容还包括了记录时间戳、更新时间戳、版本号和ID等基本信息。
     * @param object 需要进行序列化的对象。当前版本仅支持IMetaObject作为输入对象。
     * @return 将给定对象object序列化之后的字符串，可以用于数据库存储。每一项以以下几个部分以字符串连接的方式组成：[数据类型][数据长度][数据标识|数据内容]。这里，数据类型占1位长度，取值为"N"（空值）、"1"（字符串）、"2"（整数）、"3"（浮点数）、"4"（双精度浮点数）、"5"（布尔值）、"6"（日期）。数据长度占8位长度（以字节方式，按照GBK编码计算），前部以0补齐。数据标识以及数据内容中间以"|"分割连接。
     * @throws UnsupportedOperationException 如果对象类型不是IMetaObject，则抛出不支持异常。
     */
    public static String convertToString(Object object){
        StringBuffer sb = new StringBuffer();
        if(object instanceof IMetaObject){
            IMetaObject mo = (IMetaObject)object;
            IEntity entity = mo.getEntity();
            for(IProperty property : entity.getProperties()){
                // 需要忽略的字段类型
                if(property.getPropertyType() == PropertyType.STREAM
                        || property.getPropertyType() == PropertyType.ENTITY
                        || property.getPropertyType() == PropertyType.CREATETIMESTAMP
                        || property.getPropertyType() == PropertyType.UPDATETIMESTAMP
                        || property.getPropertyType() == PropertyType.VERSION
                        || property.getPropertyType() == PropertyType.CLASS
                        || property.getPropertyType() == PropertyType.BYTES){
                    // Timestamp and version properties are skipped here because the trailer after
                    // the loop writes them under fixed names.
                    continue;
                }
                // Enums are written as their numeric value when stored in an integer column,
                // otherwise as their item name, so the parsed map holds that plain value rather
                // than an enum item; a null enum becomes an "N" item.
                if(property.getPropertyType() == PropertyType.ENUM){
                    IEnumItem enumValue = (IEnumItem)mo.get(property);
                    if(property.getPropertyDBType() == PropertyDBType.INTEGER){
                        appendValue(property.getPropertyName(),enumValue == null ? null : enumValue.getEnumItemValue(),sb);
                    }else{
                        appendValue(property.getPropertyName(),enumValue == null ? null : enumValue.getEnumItemName(),sb);
                    }
                }else{
                    // Any other value must be null, String, Integer, Float, Double, Boolean or
                    // Date, or appendValue throws UnsupportedOperationException.
                    appendValue(property.getPropertyName(),mo.get(property),sb);
                }
            }
            // These four trailer names are fixed; a property whose name matches one of them
            // ignoring case shares its key in the parsed map, where the later item wins.
            appendValue("CreateTimeStamp",mo.getCreateTimestamp(),sb);
            appendValue("UpdateTimeStamp",mo.getUpdateTimestamp(),sb);
            appendValue("Version",mo.getVersion(),sb);
            appendValue("Id",mo.getId(),sb);
        }else{
            throw new UnsupportedOperationException("目前只支持IMetaObject对象");
        }
        return sb.toString();
    }
    /**
     * 将给定字符串转换为一个Map。
     * @param objectStr 由convertToString序列化得到的字符串。
     * @return 以数据标识为键（不区分大小写）、数据内容为值的Map，空值项不放入。
     * @throws UnsupportedOperationException 如果不支持数据类型或日期解析失败，则抛出本异常。
     */
    public static Map<String, Object> convertFromString(String objectStr){
        Map<String,Object> ret = new CaseInsensitiveMap();

        int pos = 0;
        // Lengths were counted in GBK bytes, so the string is re-encoded and walked by byte
        // offset; an empty string yields an empty map, and null throws NullPointerException from
        // getBytes.
        byte[] data = strToBytes(objectStr);
        // pos为字节位置
        while(pos < data.length){
            String dataType = getString(data,pos,1);
            pos += 1;
            // Each item is a 1-byte type code, an 8-digit zero-padded byte length, then
            // name|value; a non-numeric length throws NumberFormatException.
            int dataLength = Integer.parseInt(getString(data,pos,8));
            pos += 8;
            String dataStr = getString(data,pos,dataLength);
            pos += dataLength;
            // Splits at the first '|', so a value may contain '|' but a name may not; an item
            // without '|' makes substring throw.
            int sepIndex = dataStr.indexOf('|');
            String itemName = dataStr.substring(0,sepIndex);
            String itemValue = dataStr.substring(sepIndex + 1);
            Object value = getObject(dataType,itemValue);
            // Null items are dropped, so a missing key and a null property read the same.
            if(value != null){
                ret.put(itemName,value);
            }
        }
        return ret;
    }

    /**
     * 本方法以指定的方式将一项序列化并追加到输出之中。具体了解convertToString方法
     * @param name 序列化的时候将使用本name作为索引。
     * @param value 对于一个基本对象（String、数字类型等的），将value的值序列化为字符串。
     * @param outputBuffer 序列化结果将被追加到本输出之中。
     */
    private static void appendValue(String name,Object value,StringBuffer outputBuffer){
        // The type code is chosen first, so a Number other than Integer, Float or Double, such as
        // a Long, is rejected by getValueType before the Number branch below is reached.
        String strType = getValueType(value);
        String strValue;
        if(value == null){
            strValue = "NULL";
        }else if(value instanceof String){
            strValue = ((String)value);
        }else if(value instanceof Number){
            strValue = value.toString();
        }else if(value instanceof Boolean){
            // Booleans become "1" or "0"; getObject maps only "1" back to true.
            strValue = Boolean.TRUE.equals(value) ? "1" : "0";
        }else if(value instanceof Date){
            // A new formatter on each call means no SimpleDateFormat instance is shared between
            // threads; the pattern keeps milliseconds and uses the default time zone, as parsing
            // does.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            strValue = sdf.format(value);
        }else{
            throw new UnsupportedOperationException("不支持的对象类型："+value.getClass().getName());
        }
        // The length counts GBK bytes of the name, the separator and the value: name "Id" with
        // String value "abc" gives 2+1+3 = 6, written as "100000006Id|abc".
        int length = getStringLength(name)+1+getStringLength(strValue);
        // The reader takes exactly 8 bytes here, so an item's byte length must stay below
        // 100,000,000.
        String lengthStr = new DecimalFormat("00000000").format(length);
        outputBuffer.append(strType).append(lengthStr).append(name).append("|").append(strValue);
    }
    private static int getStringLength(String str) {
        return strToBytes(str).length;
    }

    /**
     * 将字符串按照指定编码转换为对应的Bytes数组。
     * @param input 需要具体进行编码的字符串。
     * @return 将字符串按照指定字符集转成的结果
     */
    private static byte[] strToBytes(String input){
        try {
            // Encoding failures surface as an unchecked UnsupportedOperationException.
            return input.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("系统不支持指定的字符集："+ENCODING);
        }
    }
    /**
     * These codes must match getObject: N null, 1 String, 2 Integer, 3 Float, 4 Double, 5 Boolean,
     * 6 Date.
     */
    private static String getValueType(Object value){
        if(value == null){
            return "N";
        }else if(value instanceof String){
            return "1";
        }else if(value instanceof Integer){
            return "2";
        }else if(value instanceof Float){
            return "3";
        }else if(value instanceof Double){
            return "4";
        }else if(value instanceof Boolean){
            return "5";
        }else if(value instanceof Date){
            return "6";
        }else{
            throw new UnsupportedOperationException("不支持的数据类："+value.getClass().getName());
        }
    }
    /**
     * Inverse of getValueType; number parse errors propagate as NumberFormatException, while date
     * parse errors become UnsupportedOperationException.
     */
    private static Object getObject(String objType,String objValue){
        if("N".equalsIgnoreCase(objType)){
            return null;
        }else if("1".equals(objType)){
            return objValue;
        }else if("2".equals(objType)){
            return Integer.valueOf(objValue);
        }else if("3".equals(objType)){
            return Float.valueOf(objValue);
        }else if("4".equals(objType)){
            return Double.valueOf(objValue);
        }else if("5".equals(objType)){
            return "1".equals(objValue);
        }else if("6".equals(objType)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            try {
                return sdf.parse(objValue);
            } catch (ParseException e) {
                throw new UnsupportedOperationException("日期解析失败，日期字符串内容为："+objValue);
            }
        }else{
            throw new UnsupportedOperationException("不支持的数据类型："+objType);
        }
    }
    /**
     * Offset and length come from the item prefixes, so a truncated string throws
     * IndexOutOfBoundsException.
     */
    private static String getString(byte[] buffer,int offset,int length){
        try {
            return new String(buffer,offset,length,ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("系统不支持指定的字符集："+ENCODING);
        }
    }
}
