/* Stand-in for the live-video SDK's native libraries (libSydaVik.so, libSmartPublisher.so): the
 * Java stand-ins do the work, so the libraries are empty and only have to load. */
