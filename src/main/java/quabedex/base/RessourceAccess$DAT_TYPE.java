package quabedex.base;

public enum RessourceAccess$DAT_TYPE {
 ASCII,
 OPN,
}
