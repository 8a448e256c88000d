/*
 * Supplies Controller objects through one shared provider held in Holder; get and create both
 * build a new Controller on every call, so that provider caches nothing.
 */
package com.jaltevik;

public final class ControllerProvider implements Provider2<Controller> {

    public static ControllerProvider getInstance() {
        return Holder.getInstance();
    }

    public static Controller create() {
        return new Controller();
    }

    @Override
    public Controller get() {
        return create();
    }

    public static final class Holder {
        public static final ControllerProvider INSTANCE = new ControllerProvider();

        public static ControllerProvider getInstance() {
            return INSTANCE;
        }
    }
}
