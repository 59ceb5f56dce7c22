package sunrise.wangpos;

/**
 * Told each time an IC card or its reader is ready.
 */
public interface IRegisterICCardLister {
    void ready();
}
