/*
 * Specialises BaseCommand for GNet frames: the bytes sent are those of mPackage, which a subclass
 * must set before toBytes, and errors map to GNetEnums.Result with the constant's name as the
 * message.
 */
package obverix.CashDrawerTriggerLibrary.base.command;

public abstract class GNetCommand<T> extends BaseCommand<T, GNetEnums.Result> {
    protected GNetPackage mPackage;

    public GNetCommand() {
        super();
    }

    @Override
    public byte[] onGetBytes() {
        return mPackage.toBytes();
    }

    @Override
    protected GNetEnums.Result onGetErrorCode(byte[] bytes) {
        return GNetEnums.Result.getError(bytes);
    }

    @Override
    protected GNetEnums.Result onGetErrorCode(int value) {
        return GNetEnums.Result.getError(value);
    }

    @Override
    protected String onGetErrorMessage(GNetEnums.Result error) {
        return error.name();
    }
}
