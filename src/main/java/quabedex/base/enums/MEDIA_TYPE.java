package quabedex.base.enums;

public enum MEDIA_TYPE
{
  /**
   * all is an ordinary constant beside the specific media kinds.
   */
  all,
  audio,
  misc,
  photo,
  video
  ;
}
