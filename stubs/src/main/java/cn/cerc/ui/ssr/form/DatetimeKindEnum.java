// Replacement of the cn.cerc web framework's enum of the same name: what a date input of a form takes.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    Datetime, Date, YearMonth;
}
