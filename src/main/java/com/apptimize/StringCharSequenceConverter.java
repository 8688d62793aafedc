/*
 * Converts between String and CharSequence. toJson and decode turn a CharSequence into a String
 * via toString, while fromJson and encode return the given String unchanged. The Java and source
 * types are String; the JSON and target types are CharSequence.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String decode(CharSequence value) {
        return value.toString();
    }

    @Override
    public CharSequence encode(String value) {
        return value;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }

    @Override
    public String toJson(CharSequence value) {
        return decode(value);
    }

    @Override
    public CharSequence fromJson(String value) {
        return encode(value);
    }

    @Override
    public Class<String> getJavaType() {
        return getSourceType();
    }

    @Override
    public Class<CharSequence> getJsonType() {
        return getTargetType();
    }
}
