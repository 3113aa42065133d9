/* Stand-in for media3's CommandButton: a button of the media notification and its command. */
package androidx.media3.session;

public final class CommandButton {

    public static final class Builder {
        private final int icon;
        private CharSequence displayName = "";
        private SessionCommand sessionCommand;

        public Builder(int icon) {
            this.icon = icon;
        }

        public Builder setDisplayName(CharSequence displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setSessionCommand(SessionCommand sessionCommand) {
            this.sessionCommand = sessionCommand;
            return this;
        }

        /**
         * Builds unchecked here, while media3 throws unless exactly one of a session command and a
         * player command is set.
         */
        public CommandButton build() {
            return new CommandButton(icon, displayName, sessionCommand);
        }
    }

    public final int icon;
    public final CharSequence displayName;
    public final SessionCommand sessionCommand;

    private CommandButton(int icon, CharSequence displayName, SessionCommand sessionCommand) {
        this.icon = icon;
        this.displayName = displayName;
        this.sessionCommand = sessionCommand;
    }
}
