// Stand-in for the image picker's RxBusResultSubscriber (cn.finalteam.rxgalleryfinal.rxbus):
// receives the picker's result.
package cn.finalteam.rxgalleryfinal.rxbus;

public abstract class RxBusResultSubscriber<T> {

    public abstract void onEvent(T event);
}
