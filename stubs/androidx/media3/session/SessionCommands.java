/* Stand-in for media3's SessionCommands: the commands that a session offers a controller. */
package androidx.media3.session;

import com.google.common.collect.ImmutableList;

public final class SessionCommands {

    public static final class Builder {
        private final ImmutableList.Builder<SessionCommand> commands = ImmutableList.builder();

        /**
         * Unlike media3, which has a public constructor with no arguments, this stub can be built
         * only through buildUpon.
         */
        Builder(ImmutableList<SessionCommand> commands) {
            this.commands.addAll(commands);
        }

        public Builder add(SessionCommand command) {
            commands.add(command);
            return this;
        }

        public SessionCommands build() {
            return new SessionCommands(commands.build());
        }
    }

    static final SessionCommands EMPTY = new SessionCommands(ImmutableList.of());

    private final ImmutableList<SessionCommand> commands;

    private SessionCommands(ImmutableList<SessionCommand> commands) {
        this.commands = commands;
    }

    public boolean contains(SessionCommand command) {
        for (SessionCommand offered : commands) {
            if (offered.customAction.equals(command.customAction))
                return true;
        }
        return false;
    }

    public Builder buildUpon() {
        return new Builder(commands);
    }
}
