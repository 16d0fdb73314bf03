package org.lorvitix.utils;

public class InitException extends Exception {

    String mistake = "Can't init database.";

    public InitException() {
    }

    /**
     * getError and toString prefix the message with the default text; getMessage returns only err.
     */
    public InitException(String err) {
        super(err); // вызываем конструктор суперкласса 
        // и передаем ему String в качестве сообщения об ошибке 
        mistake = mistake+" "+err;
    }

    public String getError() {
        return mistake;
    }

    @Override
    public String toString() {
        return mistake;
    }
}
