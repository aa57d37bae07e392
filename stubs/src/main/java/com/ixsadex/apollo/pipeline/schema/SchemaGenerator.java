package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the host platform's schema generator: each instance field of a config class is a
 * property, its initial value the default.
 */
public class SchemaGenerator {

    public static ObjectType processObject(Class<?> config) {
        try {
            Object defaults = config.getDeclaredConstructor().newInstance();
            ObjectType schema = new ObjectType();
            for (Field field : config.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    schema.add(field.getName(), field.get(defaults));
                }
            }
            return schema;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a config class: " + config, e);
        }
    }
}
