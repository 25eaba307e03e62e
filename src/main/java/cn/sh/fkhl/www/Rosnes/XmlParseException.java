package cn.sh.fkhl.www.Rosnes;

/**
 * Error Exception of parsing XML
 */
@SuppressWarnings("serial")
public class XmlParseException extends Exception {

}
