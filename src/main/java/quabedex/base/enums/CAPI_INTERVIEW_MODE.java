/*
 * Fixed set of two CAPI interview mode constants: anonymous and sample.
 */
package quabedex.base.enums;

public enum CAPI_INTERVIEW_MODE
{
  anonymous,
  sample
  ;
}
