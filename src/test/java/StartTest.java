import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    /** A first run boots to Options, OK leads to the title, and the next start goes to the title. */
    @Test
    public void bootsToOptionsOnFirstRunThenToTitle() throws Throwable {
        Phone.clearStore();
        Phone phone = Phone.start();
        phone.waitCode(21, 20000);
        phone.key(Phone.SOFT1);
        phone.waitCode(12, 10000);
        phone.stop();

        // No clearStore: the store from the first run makes this start skip Options and go to the
        // title.
        phone = Phone.start();
        phone.waitCode(12, 20000);
        phone.frames(5);
        assertEquals(4, phone.state()[5]);
        phone.stop();
    }
}
