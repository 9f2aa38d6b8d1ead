/*
 * Loads the AWS JDBC wrapper driver class by name, which runs its static initializer; a missing
 * class becomes a LordeTiaException.
 */
package com.lordeTia.database.jdbc.driver.aws_wrapper;

import com.lordeTia.service.LordeTiaException;

public class AwsWrapper {

    public static void registerDriver() {
        try {
            Class.forName("software.amazon.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new LordeTiaException("Failed to register AWS Wrapper driver", e);
        }
    }
}
