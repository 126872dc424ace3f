package quabedex.base;

/**
 * This data structure associates a label with a name. Names are compared
 * case-insensitively; the string form is the label.
 */
public final class NamedLabel {
  private String name;
  private String label;

  public NamedLabel(final String name, final String label) {
    this.name = name;
    this.label = label;
  }

  public final String getName() {
    return name;
  }

  public final boolean matchesName(final String otherName) {
    // Exactly one null side never matches, two nulls match, and otherwise case is ignored.
    if ((name == null) ^ (otherName == null)) {
      return false;
    }
    if (name == null && otherName == null) {
      return true;
    }
    return name.equalsIgnoreCase(otherName);
  }

  public final String getLabel() {
    return label;
  }

  @Override
  public final String toString() {
    return label;
  }
}
