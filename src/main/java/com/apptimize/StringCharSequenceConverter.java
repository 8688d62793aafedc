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
}
