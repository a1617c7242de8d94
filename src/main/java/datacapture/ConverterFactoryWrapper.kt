package datacapture

/** The app's Retrofit converter factory around converter-gson (app.api.GsonConverterFactory). */
typealias ConverterFactoryWrapper = app.api.GsonConverterFactory
