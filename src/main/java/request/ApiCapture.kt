package request

/** The data loader a bill presenter runs its queries through. */
typealias ApiCapture = loader.DataLoader
