package org.lorvitix.core.proxy;

public interface Local {
    /*Local пометка того, что класс не подле€щий сериализации LORVITIXRevue*/
}
