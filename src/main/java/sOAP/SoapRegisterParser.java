package sOAP;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * SKELETON: to be written for real.
 */
public class SoapRegisterParser {
	public void parse(String xml) throws ParserConfigurationException, SAXException, IOException, SoapParseException { }
	public String getErrorCode() { return null; }
}
