package sOAP;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the error code of the service's answer to a call that changes the account or its
 * devices; "0" is success.
 */
public class SoapRegisterParser {
	private String errorCode;

	/**
	 * An answer without an error code, such as a SOAP fault, throws SoapParseException.
	 */
	public void parse(String xml) throws ParserConfigurationException, SAXException, IOException, SoapParseException {
		Document document = SoapParser.parseXml(xml);
		errorCode = SoapParser.text(document.getDocumentElement(), "ErrorCode");
		if (errorCode == null) {
			throw new SoapParseException(SoapParser.text(document.getDocumentElement(), "faultstring"));
		}
	}

	public String getErrorCode() {
		return errorCode;
	}
}
