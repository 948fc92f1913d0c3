/*
 * Every value is a string set one at a time with no getters, so a month stays exactly as set; for
 * example, "04" is not turned into 4. The fields are protected so that subclasses can build on
 * them.
 */
package com.fenvora.finnsys.model.mfu;

/**
 * A systematic scheme line: scheme, frequency, day and the start and end month/year. dividendOption
 * is declared by MfuSystematicSchemeDto.
 */
public class MfuSwpSchemeDto extends AbstractSchemeDto {
    protected String schemeCode;
    protected String frequency;
    protected String day;
    /**
     * The start and the end are each split into a month and a year rather than held as one date,
     * and nothing checks that the end comes after the start.
     */
    protected String startMonth;
    protected String startYear;
    protected String endMonth;
    protected String endYear;

    public void setSchemeCode(String schemeCode) {
        this.schemeCode = schemeCode;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }

    public void setEndMonth(String endMonth) {
        this.endMonth = endMonth;
    }

    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }
}
