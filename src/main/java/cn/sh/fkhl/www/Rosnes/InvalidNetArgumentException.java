package cn.sh.fkhl.www.Rosnes;

/**
 * The camera's answer lacks an address or port that the stream needs.
 */
@SuppressWarnings("serial")
public class InvalidNetArgumentException extends Exception {

}
