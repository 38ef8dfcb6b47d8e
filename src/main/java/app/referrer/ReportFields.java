package app.referrer;

/**
 * Holder of three public string fields, each null until assigned.
 */
public class ReportFields {

    public String title;
    public String message;
    public String detail;

}
