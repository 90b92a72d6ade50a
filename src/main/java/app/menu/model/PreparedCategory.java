package app.menu.model;

public class PreparedCategory extends PreparedEntry
{
	public PreparedCategory(final String s, final String s2, final String s3, final byte b, final Integer n, final long n2, final String s4, final boolean b2) {
		// The name also serves as data. The icon byte is offset by 228, so 5 gives 233. The voice
		// command and icon override are null.
		super(s, s, s2, n, s3, (short)(b + 228), n2, null, null, s4, b2);
	}
	
	@Override
	public String toString() {
		return "PreparedCategory=[name=" + this.name + "; subtext=" + this.subtext + "; hotkey=" + this.hotkey + "; icon=" + this.icon + "; priority=" + this.priority + "; voiceCommand=" + this.spokenName + "; useNameAsVoiceCommand=" + this.useNameAsVoiceCommand + "]";
	}
	
	public PreparedCategory(final String s, final String s2, final String s3, final byte b, final Integer n, final long n2, final String s4, final Short n3, final String s5, final boolean b2) {
		super(s, s, s2, n, s3, (short)(b + 228), n2, s4, n3, s5, b2);
	}
}
