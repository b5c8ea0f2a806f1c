package androidx.navigation.common;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int action = 2130903042;
        public static int argType = 2130903105;
        public static int destination = 2130903449;
        public static int enterAnim = 2130903503;
        public static int exitAnim = 2130903515;
        public static int launchSingleTop = 2130903698;
        public static int mimeType = 2130903891;
        public static int nullable = 2130903974;
        public static int popEnterAnim = 2130904017;
        public static int popExitAnim = 2130904018;
        public static int popUpTo = 2130904019;
        public static int popUpToInclusive = 2130904020;
        public static int popUpToSaveState = 2130904021;
        public static int restoreState = 2130904088;
        public static int route = 2130904096;
        public static int startDestination = 2130904169;
        public static int uri = 2130904396;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] NavAction = {16842960, 2130903449, 2130903503, 2130903515, 2130903698, 2130904017, 2130904018, 2130904019, 2130904020, 2130904021, 2130904088};
        public static int NavAction_android_id = 0;
        public static int NavAction_destination = 1;
        public static int NavAction_enterAnim = 2;
        public static int NavAction_exitAnim = 3;
        public static int NavAction_launchSingleTop = 4;
        public static int NavAction_popEnterAnim = 5;
        public static int NavAction_popExitAnim = 6;
        public static int NavAction_popUpTo = 7;
        public static int NavAction_popUpToInclusive = 8;
        public static int NavAction_popUpToSaveState = 9;
        public static int NavAction_restoreState = 10;
        public static int[] NavArgument = {16842755, 16843245, 2130903105, 2130903974};
        public static int NavArgument_android_defaultValue = 1;
        public static int NavArgument_android_name = 0;
        public static int NavArgument_argType = 2;
        public static int NavArgument_nullable = 3;
        public static int[] NavDeepLink = {16844014, 2130903042, 2130903891, 2130904396};
        public static int NavDeepLink_action = 1;
        public static int NavDeepLink_android_autoVerify = 0;
        public static int NavDeepLink_mimeType = 2;
        public static int NavDeepLink_uri = 3;
        public static int[] NavGraphNavigator = {2130904169};
        public static int NavGraphNavigator_startDestination = 0;
        public static int[] Navigator = {16842753, 16842960, 2130904096};
        public static int Navigator_android_id = 1;
        public static int Navigator_android_label = 0;
        public static int Navigator_route = 2;
    }
}
