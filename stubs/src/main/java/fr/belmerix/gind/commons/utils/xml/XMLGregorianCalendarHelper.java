/* Stand-in for the platform's calendar helper: XML calendars for now or for a date. */
package fr.belmerix.gind.commons.utils.xml;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {

    private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

    public static XMLGregorianCalendarHelper getInstance() {
        return INSTANCE;
    }

    public XMLGregorianCalendar getNewCalendar() throws Exception {
        return getNewCalendar(new Date());
    }

    public XMLGregorianCalendar getNewCalendar(Date date) throws Exception {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
    }
}
