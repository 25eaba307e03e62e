/*
 * An interface that declares no members.
 */
package cn.sh.fkhl.www.Rosnes;

public interface ViewControllerInterface {
}
