package reactive

/** The app's flow type (flow.FlowWarp) under the name some presenters import. */
typealias Observable<T> = flow.FlowWarp<T>
