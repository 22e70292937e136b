package com.google.firebase.database;

/** Stand-in for Firebase's MutableData in this app's build: the data a transaction reads and sets. */
public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return CustomClassMapper.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = CustomClassMapper.toTree(value);
    }

    @Override
    public String toString() {
        return "MutableData { value = " + value + " }";
    }
}
