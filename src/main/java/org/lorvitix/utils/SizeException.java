package org.lorvitix.utils;

public class SizeException extends Exception {

    String mistake = "The amount requested is very large collections";

    public SizeException() {
    }

    /**
     * Unlike InitException, err replaces the default text entirely, so getError and toString equal
     * getMessage.
     */
    public SizeException(String err) {
        super(err); // вызываем конструктор суперкласса 
        // и передаем ему String в качестве сообщения об ошибке 
        mistake = err;
    }

    public String getError() {
        return mistake;
    }

    @Override
    public String toString() {
        return mistake;
    }
}
