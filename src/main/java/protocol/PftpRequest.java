package protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import fi.polar.remote.representation.protobuf.Types;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class PftpRequest {

    private PftpRequest() {
    }

    public enum PbPFtpQuery
            implements com.google.protobuf.Internal.EnumLite {
        SET_SYSTEM_TIME(1),
        SET_LOCAL_TIME(3),
        GET_LOCAL_TIME(4),
        GET_DISK_SPACE(5),
        REQUEST_START_RECORDING(14),
        REQUEST_STOP_RECORDING(15),
        REQUEST_RECORDING_STATUS(16);

        public static PbPFtpQuery forNumber(int number) {
            if (number == 1) {
                return PbPFtpQuery.SET_SYSTEM_TIME;
            }
            if (number == 3) {
                return PbPFtpQuery.SET_LOCAL_TIME;
            }
            if (number == 4) {
                return PbPFtpQuery.GET_LOCAL_TIME;
            }
            if (number == 5) {
                return PbPFtpQuery.GET_DISK_SPACE;
            } else {
                switch (number) {
                    default:
                        return null;
                    case 14:
                        return PbPFtpQuery.REQUEST_START_RECORDING;
                    case 15:
                        return PbPFtpQuery.REQUEST_STOP_RECORDING;
                    case 16:
                        return PbPFtpQuery.REQUEST_RECORDING_STATUS;
                }
            }
        }

        @Override
        public final int getNumber() {
            return this.value;
        }

        private static final class PbPFtpQueryVerifier implements
                com.google.protobuf.Internal.EnumVerifier {
            static final com.google.protobuf.Internal.EnumVerifier VERIFIER =
                    new PbPFtpQueryVerifier();

            private PbPFtpQueryVerifier() {
            }

            @Override
            public boolean isInRange(int number) {
                return PbPFtpQuery.forNumber(number) != null;
            }
        }

        private static final com.google.protobuf.Internal.EnumLiteMap<PbPFtpQuery>
                internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<PbPFtpQuery>() {
                    @Override
                    public PbPFtpQuery findValueByNumber(int number) {
                        return PbPFtpQuery.forNumber(number);
                    }
                };

        private final int value;

        PbPFtpQuery(int value) {
            this.value = value;
        }
    }

    public interface PbPFtpOperationOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Protobuf type {@code PbPFtpOperation}
     */
    public static final class PbPFtpOperation extends
            com.google.protobuf.GeneratedMessageLite<
                    PbPFtpOperation, PbPFtpOperation.Builder> implements
            PbPFtpOperationOrBuilder {
        private PbPFtpOperation() {
            path_ = "";
        }

        public enum Command
                implements com.google.protobuf.Internal.EnumLite {
            GET(0),
            PUT(1),
            MERGE(2),
            REMOVE(3);

            public static Command forNumber(int number) {
                if (number == 0) {
                    return Command.GET;
                }
                if (number == 1) {
                    return Command.PUT;
                }
                if (number == 2) {
                    return Command.MERGE;
                }
                if (number != 3) {
                    return null;
                }
                return Command.REMOVE;
            }

            public static com.google.protobuf.Internal.EnumVerifier
                    getVerifier() {
                return Command.CommandVerifier.VERIFIER;
            }

            private static final class CommandVerifier implements
                    com.google.protobuf.Internal.EnumVerifier {
                static final com.google.protobuf.Internal.EnumVerifier VERIFIER =
                        new CommandVerifier();

                private CommandVerifier() {
                }

                @Override
                public boolean isInRange(int number) {
                    return Command.forNumber(number) != null;
                }
            }

            private final int value;
            Command(int value) {
                this.value = value;
            }

            @Override
            public final int getNumber() {
                return value;
            }

            private static final
            com.google.protobuf.Internal.EnumLiteMap<Command> internalValueMap =
                    new com.google.protobuf.Internal.
                            EnumLiteMap<Command>() {
                        @Override
                        public Command findValueByNumber(int number) {
                            return
                                    Command.forNumber(number);
                        }
                    };

        }

        public static final int COMMAND_FIELD_NUMBER = 1;
        private int command_;

        /**
         * <code>required .PbPFtpOperation.Command command = 1;</code>
         */
        public boolean hasCommand() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required .PbPFtpOperation.Command command = 1;</code>
         */
        public PbPFtpOperation.Command getCommand() {
            PbPFtpOperation.Command result =
                    PbPFtpOperation.Command.forNumber(command_);
            return result == null ?
                    PbPFtpOperation.Command.GET : result;
        }

        /**
         * <code>required .PbPFtpOperation.Command command = 1;</code>
         */
        private void setCommand(PbPFtpOperation.Command value) {
            command_ = value.getNumber();
            {
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * <code>required .PbPFtpOperation.Command command = 1;</code>
         */
        private void clearCommand() {
            {
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            command_ = 0;
        }

        public static final int PATH_FIELD_NUMBER = 2;
        private String path_;

        /**
         * <code>required string path = 2;</code>
         */
        public boolean hasPath() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>required string path = 2;</code>
         */
        public String getPath() {
            return path_;
        }

        /**
         * <code>required string path = 2;</code>
         */
        public com.google.protobuf.ByteString
        getPathBytes() {
            return ByteString.copyFromUtf8(path_);
        }

        /**
         * <code>required string path = 2;</code>
         */
        private void setPath(
                String value) {
            value.getClass();
            bitField0_ |= 0x00000002;
            path_ = value;
        }

        /**
         * <code>required string path = 2;</code>
         */
        private void setPathBytes(
                com.google.protobuf.ByteString value) {
            path_ = value.toStringUtf8();
            bitField0_ |= 0x00000002;
        }

        /**
         * <code>required string path = 2;</code>
         */
        private void clearPath() {
            {
                bitField0_ = (bitField0_ & ~0x00000002);
            }
            path_ = getDefaultInstance().getPath();
        }

        public static PbPFtpOperation parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE , data);
        }

        public static PbPFtpOperation parseFrom(
                ByteString pftp_request, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpOperation parseDelimitedFrom(InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static com.google.protobuf.Parser<PbPFtpOperation> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Protobuf type {@code PbPFtpOperation}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        PbPFtpOperation, Builder> implements
                PbPFtpOperationOrBuilder {
            // Construct using PbPFtpOperation.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public PbPFtpOperation.Builder setCommand(PbPFtpOperation.Command value) {
                copyOnWrite();
                ((PbPFtpOperation) instance).setCommand(value);
                return this;
            }

            public Builder setPath(String s) {
               copyOnWrite();
                ((PbPFtpOperation) instance).setPath(s);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PbPFtpOperation();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "command_",
                            PbPFtpOperation.Command.getVerifier(),
                            "path_",
                    };
                    String info =
                            "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0002" +
                                    "\u0001\u150c\u0000\u0002\u1508\u0001";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<PbPFtpOperation> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (PbPFtpOperation.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<PbPFtpOperation>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final PbPFtpOperation DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE =
                    new PbPFtpOperation();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    PbPFtpOperation.class, DEFAULT_INSTANCE);
        }

        public static PbPFtpOperation getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<PbPFtpOperation>
                PARSER;

        public static Builder newBuilder() {
            return (Builder)
                    DEFAULT_INSTANCE.createBuilder();
        }

        private int bitField0_;

        public static PbPFtpOperation parseFrom(
                ByteString pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpOperation parseFrom(
                ByteBuffer data, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
        }


        public static PbPFtpOperation parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }


        public static PbPFtpOperation parseFrom(
                byte[] pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpOperation parseFrom(
                byte[] pftp_request, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpOperation parseFrom(
                InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpOperation parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpOperation parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpOperation parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }


        public static Builder newBuilder(PbPFtpOperation prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        private byte memoizedIsInitialized = 2;
    }

    public interface PbPFtpRequestStartRecordingParamsOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Protobuf type {@code PbPFtpRequestStartRecordingParams}
     */
    public static final class PbPFtpRequestStartRecordingParams extends
            com.google.protobuf.GeneratedMessageLite<
                    PbPFtpRequestStartRecordingParams, PbPFtpRequestStartRecordingParams.Builder> implements
            PbPFtpRequestStartRecordingParamsOrBuilder {
        private PbPFtpRequestStartRecordingParams() {
            sampleType_ = 1;
            sampleDataIdentifier_ = "";
        }

        public static final int SAMPLE_TYPE_FIELD_NUMBER = 1;
        private int sampleType_;

        /**
         * <code>required .PbSampleType sample_type = 1 [default = SAMPLE_TYPE_HEART_RATE];</code>
         */
        public boolean hasSampleType() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required .PbSampleType sample_type = 1 [default = SAMPLE_TYPE_HEART_RATE];</code>
         */
        public Types.PbSampleType getSampleType() {
            Types.PbSampleType result = Types.PbSampleType.forNumber(
                    sampleType_);
            return result == null ? Types.PbSampleType.SAMPLE_TYPE_HEART_RATE : result;
        }

        /**
         * <code>required .PbSampleType sample_type = 1 [default = SAMPLE_TYPE_HEART_RATE];</code>
         */
        private void setSampleType(Types.PbSampleType value) {
            sampleType_ = value.getNumber();
            {
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * <code>required .PbSampleType sample_type = 1 [default = SAMPLE_TYPE_HEART_RATE];</code>
         */
        private void clearSampleType() {
            {
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            sampleType_ = 1;
        }

        public static final int RECORDING_INTERVAL_FIELD_NUMBER = 2;
        private Types.PbDuration recordingInterval_;

        /**
         * <code>required .PbDuration recording_interval = 2;</code>
         */
        public boolean hasRecordingInterval() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>required .PbDuration recording_interval = 2;</code>
         */
        public Types.PbDuration getRecordingInterval() {
            return recordingInterval_ == null ? Types.PbDuration.getDefaultInstance() : recordingInterval_;
        }

        /**
         * <code>required .PbDuration recording_interval = 2;</code>
         */
        private void setRecordingInterval(Types.PbDuration value) {
            value.getClass();
            recordingInterval_ = value;
            {
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * <code>required .PbDuration recording_interval = 2;</code>
         */
        @SuppressWarnings("unused")
        private void mergeRecordingInterval(Types.PbDuration value) {
            value.getClass();
            if (recordingInterval_ != null &&
                    recordingInterval_ != Types.PbDuration.getDefaultInstance()) {
                recordingInterval_ =
                        Types.PbDuration.newBuilder(recordingInterval_).mergeFrom(value).buildPartial();
            } else {
                recordingInterval_ = value;
            }
            bitField0_ |= 0x00000002;
        }

        /**
         * <code>required .PbDuration recording_interval = 2;</code>
         */
        private void clearRecordingInterval() {
            recordingInterval_ = null;
            {
                bitField0_ = (bitField0_ & ~0x00000002);
            }
        }

        public static final int SAMPLE_DATA_IDENTIFIER_FIELD_NUMBER = 3;
        private String sampleDataIdentifier_;

        /**
         * <code>optional string sample_data_identifier = 3;</code>
         */
        @SuppressWarnings("unused")
        public boolean hasSampleDataIdentifier() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional string sample_data_identifier = 3;</code>
         */
        public String getSampleDataIdentifier() {
            return sampleDataIdentifier_;
        }

        /**
         * <code>optional string sample_data_identifier = 3;</code>
         */
        public com.google.protobuf.ByteString
        getSampleDataIdentifierBytes() {
            return ByteString.copyFromUtf8(sampleDataIdentifier_);
        }

        /**
         * <code>optional string sample_data_identifier = 3;</code>
         */
        private void setSampleDataIdentifier(
                String value) {
            value.getClass();
            bitField0_ |= 0x00000004;
            sampleDataIdentifier_ = value;
        }

        /**
         * <code>optional string sample_data_identifier = 3;</code>
         */
        private void setSampleDataIdentifierBytes(
                com.google.protobuf.ByteString value) {
            sampleDataIdentifier_ = value.toStringUtf8();
            bitField0_ |= 0x00000004;
        }

        /**
         * <code>optional string sample_data_identifier = 3;</code>
         */
        private void clearSampleDataIdentifier() {
            {
                bitField0_ = (bitField0_ & ~0x00000004);
            }
            sampleDataIdentifier_ = getDefaultInstance().getSampleDataIdentifier();
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE , data);
        }

        public static PbPFtpRequestStartRecordingParams parseDelimitedFrom(InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static com.google.protobuf.Parser<PbPFtpRequestStartRecordingParams> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Protobuf type {@code PbPFtpRequestStartRecordingParams}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        PbPFtpRequestStartRecordingParams, Builder> implements
                PbPFtpRequestStartRecordingParamsOrBuilder {
            // Construct using PbPFtpRequestStartRecordingParams.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PbPFtpRequestStartRecordingParams();
                }
                case NEW_BUILDER: {
                    return new PbPFtpRequestStartRecordingParams.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "sampleType_",
                            Types.PbSampleType.getVerifier(),
                            "recordingInterval_",
                            "sampleDataIdentifier_",
                    };
                    String info =
                            "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0002" +
                                    "\u0001\u150c\u0000\u0002\u1509\u0001\u0003\u1008\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<PbPFtpRequestStartRecordingParams> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (PbPFtpRequestStartRecordingParams.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<PbPFtpRequestStartRecordingParams>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final PbPFtpRequestStartRecordingParams DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE =
                    new PbPFtpRequestStartRecordingParams();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    PbPFtpRequestStartRecordingParams.class, DEFAULT_INSTANCE);
        }

        public static PbPFtpRequestStartRecordingParams getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<PbPFtpRequestStartRecordingParams>
                PARSER;

        public static Builder newBuilder() {
            return (Builder)
                    DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbPFtpRequestStartRecordingParams prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                ByteBuffer data, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                ByteString pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                ByteString pftp_request, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                byte[] pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                byte[] pftp_request, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpRequestStartRecordingParams parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpRequestStartRecordingParams parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        private int bitField0_;
        private byte memoizedIsInitialized = 2;
    }

    public interface PbPFtpSetSystemTimeParamsOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Protobuf type {@code PbPFtpSetSystemTimeParams}
     */
    public static final class PbPFtpSetSystemTimeParams extends
            com.google.protobuf.GeneratedMessageLite<
                    PbPFtpSetSystemTimeParams, PbPFtpSetSystemTimeParams.Builder> implements
            PbPFtpSetSystemTimeParamsOrBuilder {
        private PbPFtpSetSystemTimeParams() {
        }

        public static final int DATE_FIELD_NUMBER = 1;
        private Types.PbDate date_;

        /**
         * <code>required .PbDate date = 1;</code>
         */
        public boolean hasDate() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        public Types.PbDate getDate() {
            return date_ == null ? Types.PbDate.getDefaultInstance() : date_;
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        private void setDate(Types.PbDate value) {
            value.getClass();
            date_ = value;
            {
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        private void mergeDate(Types.PbDate value) {
            value.getClass();
            if (date_ != null &&
                    date_ != Types.PbDate.getDefaultInstance()) {
                date_ =
                        Types.PbDate.newBuilder(date_).mergeFrom(value).buildPartial();
            } else {
                date_ = value;
            }
            bitField0_ |= 0x00000001;
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        private void clearDate() {
            date_ = null;
            {
                bitField0_ = (bitField0_ & ~0x00000001);
            }
        }

        public static final int TIME_FIELD_NUMBER = 2;
        private Types.PbTime time_;

        /**
         * <code>required .PbTime time = 2;</code>
         */
        public boolean hasTime() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        public Types.PbTime getTime() {
            return time_ == null ? Types.PbTime.getDefaultInstance() : time_;
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        private void setTime(Types.PbTime value) {
            value.getClass();
            time_ = value;
            {
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        private void mergeTime(Types.PbTime value) {
            value.getClass();
            if (time_ != null &&
                    time_ != Types.PbTime.getDefaultInstance()) {
                time_ =
                        Types.PbTime.newBuilder(time_).mergeFrom(value).buildPartial();
            } else {
                time_ = value;
            }
            bitField0_ |= 0x00000002;
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        private void clearTime() {
            time_ = null;
            {
                bitField0_ = (bitField0_ & ~0x00000002);
            }
        }

        public static final int TRUSTED_FIELD_NUMBER = 3;
        private boolean trusted_;

        /**
         * <code>required bool trusted = 3;</code>
         */
        public boolean hasTrusted() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>required bool trusted = 3;</code>
         */
        public boolean getTrusted() {
            return trusted_;
        }

        /**
         * <code>required bool trusted = 3;</code>
         */
        private void setTrusted(boolean value) {
            bitField0_ |= 0x00000004;
            trusted_ = value;
        }

        /**
         * <code>required bool trusted = 3;</code>
         */
        private void clearTrusted() {
            {
                bitField0_ = (bitField0_ & ~0x00000004);
            }
            trusted_ = false;
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE , data);
        }

        public static PbPFtpSetSystemTimeParams parseDelimitedFrom(InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static com.google.protobuf.Parser<PbPFtpSetSystemTimeParams> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Protobuf type {@code PbPFtpSetSystemTimeParams}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        PbPFtpSetSystemTimeParams, Builder> implements
                PbPFtpSetSystemTimeParamsOrBuilder {
            // Construct using PbPFtpSetSystemTimeParams.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PbPFtpSetSystemTimeParams();
                }
                case NEW_BUILDER: {
                    return new PbPFtpSetSystemTimeParams.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "date_",
                            "time_",
                            "trusted_",
                    };
                    String info =
                            "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0003" +
                                    "\u0001\u1509\u0000\u0002\u1509\u0001\u0003\u1507\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<PbPFtpSetSystemTimeParams> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (PbPFtpSetSystemTimeParams.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<PbPFtpSetSystemTimeParams>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final PbPFtpSetSystemTimeParams DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE =
                    new PbPFtpSetSystemTimeParams();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    PbPFtpSetSystemTimeParams.class, DEFAULT_INSTANCE);
        }

        public static PbPFtpSetSystemTimeParams getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<PbPFtpSetSystemTimeParams>
                PARSER;

        public static Builder newBuilder() {
            return (Builder)
                    DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbPFtpSetSystemTimeParams prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static PbPFtpSetSystemTimeParams parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                ByteBuffer data, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                ByteString pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                ByteString pftp_request, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                byte[] pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                byte[] pftp_request, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                InputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpSetSystemTimeParams parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        private int bitField0_;
        private byte memoizedIsInitialized = 2;

    }

    public interface PbPFtpSetLocalTimeParamsOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {
    }

    /**
     * Protobuf type {@code PbPFtpSetLocalTimeParams}
     */
    public static final class PbPFtpSetLocalTimeParams extends
            com.google.protobuf.GeneratedMessageLite<
                    PbPFtpSetLocalTimeParams, PbPFtpSetLocalTimeParams.Builder> implements
            PbPFtpSetLocalTimeParamsOrBuilder {
        private PbPFtpSetLocalTimeParams() {
        }

        public static final int DATE_FIELD_NUMBER = 1;
        private Types.PbDate date_;

        /**
         * <code>required .PbDate date = 1;</code>
         */
        public boolean hasDate() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        public Types.PbDate getDate() {
            return date_ == null ? Types.PbDate.getDefaultInstance() : date_;
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        private void setDate(Types.PbDate value) {
            value.getClass();
            date_ = value;
            {
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        private void mergeDate(Types.PbDate value) {
            value.getClass();
            if (date_ != null &&
                    date_ != Types.PbDate.getDefaultInstance()) {
                date_ =
                        Types.PbDate.newBuilder(date_).mergeFrom(value).buildPartial();
            } else {
                date_ = value;
            }
            bitField0_ |= 0x00000001;
        }

        /**
         * <code>required .PbDate date = 1;</code>
         */
        private void clearDate() {
            date_ = null;
            {
                bitField0_ = (bitField0_ & ~0x00000001);
            }
        }

        public static final int TIME_FIELD_NUMBER = 2;
        private Types.PbTime time_;

        /**
         * <code>required .PbTime time = 2;</code>
         */
        public boolean hasTime() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        public Types.PbTime getTime() {
            return time_ == null ? Types.PbTime.getDefaultInstance() : time_;
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        private void setTime(Types.PbTime value) {
            value.getClass();
            time_ = value;
            {
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        private void mergeTime(Types.PbTime value) {
            value.getClass();
            if (time_ != null &&
                    time_ != Types.PbTime.getDefaultInstance()) {
                time_ =
                        Types.PbTime.newBuilder(time_).mergeFrom(value).buildPartial();
            } else {
                time_ = value;
            }
            bitField0_ |= 0x00000002;
        }

        /**
         * <code>required .PbTime time = 2;</code>
         */
        private void clearTime() {
            time_ = null;
            {
                bitField0_ = (bitField0_ & ~0x00000002);
            }
        }

        public static final int TZ_OFFSET_FIELD_NUMBER = 3;
        private int tzOffset_;

        /**
         * <code>optional int32 tz_offset = 3;</code>
         */
        public boolean hasTzOffset() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional int32 tz_offset = 3;</code>
         */
        public int getTzOffset() {
            return tzOffset_;
        }

        /**
         * <code>optional int32 tz_offset = 3;</code>
         */
        private void setTzOffset(int value) {
            bitField0_ |= 0x00000004;
            tzOffset_ = value;
        }

        /**
         * <code>optional int32 tz_offset = 3;</code>
         */
        private void clearTzOffset() {
            {
                bitField0_ = (bitField0_ & ~0x00000004);
            }
            tzOffset_ = 0;
        }

        public static PbPFtpSetLocalTimeParams parseFrom(ByteBuffer data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE , data);
        }

        public static PbPFtpSetLocalTimeParams parseDelimitedFrom(InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static com.google.protobuf.Parser<PbPFtpSetLocalTimeParams> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Protobuf type {@code PbPFtpSetLocalTimeParams}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        PbPFtpSetLocalTimeParams, Builder> implements
                PbPFtpSetLocalTimeParamsOrBuilder {
            // Construct using PbPFtpSetLocalTimeParams.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PbPFtpSetLocalTimeParams();
                }
                case NEW_BUILDER: {
                    return new PbPFtpSetLocalTimeParams.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "date_",
                            "time_",
                            "tzOffset_",
                    };
                    String info =
                            "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0002" +
                                    "\u0001\u1509\u0000\u0002\u1509\u0001\u0003\u1004\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<PbPFtpSetLocalTimeParams> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (PbPFtpSetLocalTimeParams.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<PbPFtpSetLocalTimeParams>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final PbPFtpSetLocalTimeParams DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE =
                    new PbPFtpSetLocalTimeParams();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    PbPFtpSetLocalTimeParams.class, DEFAULT_INSTANCE);
        }

        public static PbPFtpSetLocalTimeParams getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<PbPFtpSetLocalTimeParams>
                PARSER;

        public static Builder newBuilder() {
            return (Builder)
                    DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbPFtpSetLocalTimeParams prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                ByteBuffer data, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                ByteString pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                ByteString pftp_request, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                byte[] pftp_request) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                byte[] pftp_request, ExtensionRegistryLite extensionRegistryLite)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, pftp_request, extensionRegistryLite);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbPFtpSetLocalTimeParams parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbPFtpSetLocalTimeParams parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        private int bitField0_;
        private byte memoizedIsInitialized = 2;
    }
}
