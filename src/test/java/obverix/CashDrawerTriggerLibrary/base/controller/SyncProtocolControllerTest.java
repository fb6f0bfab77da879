package obverix.CashDrawerTriggerLibrary.base.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import obverix.CashDrawerTriggerLibrary.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.ApiCommandDeque;
import obverix.CashDrawerTriggerLibrary.command.GetFirmwareVersionCommand;
import obverix.CashDrawerTriggerLibrary.command.LogoutCommand;
import obverix.CashDrawerTriggerLibrary.command.PollingDeviceCommand;
import obverix.CashDrawerTriggerLibrary.command.UpdateSettingsCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** One command on the wire at a time; a failed command drops the rest of its api. */
@RunWith(RobolectricTestRunner.class)
public class SyncProtocolControllerTest {
    private final SyncProtocolController m_controller = new SyncProtocolController();
    private final List<String> m_sent = new CopyOnWriteArrayList<>();

    public SyncProtocolControllerTest() {
        m_controller.setOnNotifyToSendListener((bytes, channel) -> m_sent.add(new String(bytes)));
    }

    @After
    public void stop() {
        m_controller.stop();
    }

    private void waitForSent(int count) throws InterruptedException {
        for (int i = 0; i < 2000 && m_sent.size() < count; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
        assertEquals(count, m_sent.size());
    }

    private void reply(String frame) {
        m_controller.parseCommand(new GNetPackage(("\u0002" + frame + "\r").getBytes(), 0, frame.length() + 2));
        shadowMainLooper().idle();
    }

    @Test
    public void theNextCommandWaitsForTheReply() throws InterruptedException {
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new GetFirmwareVersionCommand()).build());
        m_controller.start();
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new LogoutCommand()).build());
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new UpdateSettingsCommand()).build());
        waitForSent(1);
        assertEquals("\u0002O\r", m_sent.get(0));
        reply("A");
        waitForSent(2);
        assertEquals("\u0002R\r", m_sent.get(1));
    }

    @Test
    public void aFailureDropsTheRestOfItsApi() throws InterruptedException {
        m_controller.start();
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new PollingDeviceCommand())
                .addCommand(new LogoutCommand()).build());
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new UpdateSettingsCommand()).build());
        waitForSent(1);
        reply("N02");
        waitForSent(2);
        assertEquals("\u0002R\r", m_sent.get(1));
        assertEquals("\u0002D\r", m_sent.get(0));
    }

    @Test
    public void startingAgainKeepsWhatIsAddedAfterIt() throws InterruptedException {
        CountDownLatch sending = new CountDownLatch(1);
        m_controller.setOnNotifyToSendListener((bytes, channel) -> {
            m_sent.add(new String(bytes));
            sending.countDown();
            // the first send is still under way when start is called again
            long end = System.currentTimeMillis() + 300;
            while (m_sent.size() == 1 && System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
        });
        m_controller.start();
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new PollingDeviceCommand()).build());
        sending.await();
        m_controller.start();
        m_controller.add(new ApiCommandDeque.Builder().addCommand(new LogoutCommand()).build());
        waitForSent(2);
        assertEquals("\u0002O\r", m_sent.get(1));
    }
}
