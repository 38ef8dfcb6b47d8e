/*
 * Plain holder of three public strings, with no behavior of its own.
 */
package app.referrer;

public class ReportFields {

    public String model;
    public String device;
    public String errorMessage;

}
