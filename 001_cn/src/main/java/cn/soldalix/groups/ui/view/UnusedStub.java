package cn.soldalix.groups.ui.view;

/**
 * Declares an empty package-private class with no members.
 */
class UnusedStub {
}
