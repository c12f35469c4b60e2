/*
 * Runs the command line given as arguments twice: once as a routine, printing its exit code,
 * stdout and stderr, and once as a process whose stdout lines are printed as they come.
 */

import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.executors.ProcessExecutorsFactory;

import java.util.concurrent.Flow;

public class Example {

  public static void main(String[] args) {
    ProcessExecutorsFactory factory = new ProcessExecutorsFactory();

    IRoutineResult result = factory.routineExecutorBuilder().command(args).build().exec();
    System.out.println("code: " + result.code());
    System.out.println("stdout: " + result.out().content());
    System.out.println("stderr: " + result.err().content());

    int code = factory.processExecutorBuilder()
      .command(args)
      .outLinesSubscriber(new Flow.Subscriber<String>() {
        @Override
        public void onSubscribe(Flow.Subscription subscription) {
          subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(String line) {
          System.out.println("line: " + line);
        }

        @Override
        public void onError(Throwable throwable) {
          throwable.printStackTrace();
        }

        @Override
        public void onComplete() {
        }
      })
      .build()
      .waitFor();
    System.out.println("process code: " + code);
  }
}
