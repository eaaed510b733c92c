/*
 * Date helpers built on SimpleDateFormat and Calendar: formatting and parsing with a pattern the
 * caller supplies, start and end timestamps of a given month as strings, a comparison of two date
 * strings, and adding one day. Failed parses and blank input become null instead of exceptions.
 */
package com.nd.commplatform.request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils2 {

    /**
     * 功能：将Date转换为String
     * 
     * @param date
     *            输入的Date类型变量
     * @param pattern
     *            要转换为的日期格式
     * @return 字符串格式日期
     */
    public static String formatDate(Date date, String pattern) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat bartDateFormat = new SimpleDateFormat(pattern);
        return bartDateFormat.format(date);
    }

    /**
     * 功能：将String转换为Date
     * 
     * @param strDate
     *            字符串格式日期
     * @param pattern
     *            日期格式
     * @return Date类型日期，解析失败时为null
     */
    public static Date parseDate(String strDate, String pattern) {
        // Null, empty and whitespace-only strings return null without any parsing; a string that
        // does not match the pattern also returns null.
        if (strDate == null || strDate.trim().equals("")) {
            return null;
        } else {
            SimpleDateFormat bartDateFormat = new SimpleDateFormat(pattern);
            Date date;
            try {
                date = bartDateFormat.parse(strDate);
            } catch (ParseException pe) {
                date = null;
            }
            return date;
        }
    }

    /**
     * 功能：根据给定的年、月获得当月的最后一天,返回yyyy-mm-dd 23:59:59
     */
    public static String getMonthEndTime(final int yearInt, final int monthInt) {
        // monthInt is the zero-based Calendar month, so 1 means February, which gives the 29th in
        // a leap year. The day is set to 1 before the year and month, so a current day such as the
        // 31st cannot roll the date into the following month.
        Calendar lastDay = Calendar.getInstance();
        // 设为当前月的1号
        lastDay.set(Calendar.DATE, 1);
        // 设为yearInt年
        lastDay.set(Calendar.YEAR, yearInt);
        // 设为monthInt月
        lastDay.set(Calendar.MONTH, monthInt);
        // 当月最后一天
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        String lastDayOfMonth = formater.format(lastDay.getTime());
        return lastDayOfMonth + " 23:59:59";
    }

    /**
     * 功能：根据给定的年、月获得当月第一天，返回yyyy-mm-dd 00:00:00
     */
    public static String getMonthStartTime(final int yearInt, final int monthInt) {
        Calendar lastDay = Calendar.getInstance();
        lastDay.set(Calendar.DATE, 1);// 设为当前月的1号
        lastDay.set(Calendar.YEAR, yearInt);// 设为yearInt年
        lastDay.set(Calendar.MONTH, monthInt);// 设为monthInt月
        // 当月第一天
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getMinimum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        String lastDayOfMonth = formater.format(lastDay.getTime());
        return lastDayOfMonth + " 00:00:00";
    }

    /**
     * 功能：判断开始时间是否晚于结束时间
     */
    public static boolean isInPeriod(final String startTime, final String endTime, final String pattern) {
        if (startTime == null || startTime.trim().equals(""))
            return false;
        // 结束时间为空的时候，认为一直有效
        if (endTime == null || endTime.trim().equals(""))
            return true;
        // 定义返回标志
        boolean flag = false;
        Date dateStartTime = parseDate(startTime, pattern);
        Date dateEndTime = parseDate(endTime, pattern);
        // after is a strict comparison, so equal start and end times give false.
        if (dateStartTime.after(dateEndTime)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 功能：获得日期的后一天
     */
    public static Date getNextDay(final Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Adding to DATE carries over into the month and year, so the last day of a month becomes
        // the first day of the next.
        cal.add(Calendar.DATE, 1);// 加1天
        return cal.getTime();
    }
}
