/*
 * The codes a response carries in rsc: success, or a refusal or a missing resource.
 */
package lab.mars.m2m.protocol.enumeration;

public enum m2m_responseStatusCodeType {
    Success,
    Create_error_no_privilege,
    Retrieve_error_no_privilege,
    Retrieve_error_does_not_exist,
    Update_error_no_privilege,
    Delete_error_no_privilege
}
