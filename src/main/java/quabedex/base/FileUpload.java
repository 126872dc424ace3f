package quabedex.base;

import java.util.List;

/**
 * open question whose answer is an uploaded file; the value is the name of the file
 */
public final class FileUpload extends OpenQuestion {
	/** accepted file types (lower case), all types if empty */
	private final List<String> acceptedTypes;
	/** upload limit given by the script ('maxfiles') */
	private final int maxSize;
	/** message shown when a file is refused */
	private final BaseText violationText;

	FileUpload(QuestionSource src) {
		super(src);
		acceptedTypes = src.getFileTypes();
		maxSize = src.getMaxFiles();
		String text = src.getFileViolationText();
		violationText = compiler.addEntry(getName() + "_fileviolation", text == null ? "" : text);
		processor = compiler.getLogger().createResult(this, src.getScreenType());
	}

	public final List<String> getAcceptedTypes() {
		return acceptedTypes;
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public final BaseText getViolationText() {
		return violationText;
	}
}
