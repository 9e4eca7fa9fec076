/*
 * Spring component that turns an exception's stack trace, exactly as printStackTrace writes it
 * (causes included), into one String.
 */
package kh.gov.camdigikey.client.utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

@Component
public class ErrorLogUtility {

	public String getErrorStackTrace(Exception exception) {
		StringWriter stringWriter = new StringWriter();
		exception.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

}
