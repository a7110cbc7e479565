/*
 * Groups the listed test classes into one suite run by the JUnit 4 Suite runner; the class body
 * stays empty because @RunWith and @SuiteClasses control the run.
 */
package de.lordatec.stringmanipulation;

import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(value = Suite.class)
@Suite.SuiteClasses(value = { CalendarReplacorTest.class, XmlAttributeReplacorTest.class, ReplacementBusinessTest.class,
		CalendarReplacorTest.class, DateTimeReplacorTest.class })
public class AllTests extends TestSuite {

}
