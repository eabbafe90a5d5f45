#!/usr/bin/env python3
"""Lists the Kotlin sources of src/main/java that the build compiles (target/main-sources.txt, a kotlinc argfile):
all of them but the files kept out of the build (README, "Left out of the build")."""
import glob, os

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
kept_out = ['di/bindings/DiModuleInit.kt', 'app/booking/service/*.kt', 'booking/data/*.kt',
            'vehicle/data/options/VehicleOptionsRepository.kt', 'vehicle/mapping/MotorcycleMapping.kt',
            'app/passes/repository/*.kt', 'app/profile/repository/*.kt',
            'com/lordabex/onboarding/OnboardingConfigSerialized.kt', 'com/lordabex/onboarding/StageConfig.kt']
root = os.path.join(base, 'src/main/java')
out = {os.path.join(root, f) for pattern in kept_out for f in glob.glob(pattern, root_dir=root)}
sources = sorted(set(glob.glob(os.path.join(root, '**/*.kt'), recursive=True)) - out)
os.makedirs(os.path.join(base, 'target'), exist_ok=True)
with open(os.path.join(base, 'target/main-sources.txt'), 'w') as f:
    f.write('\n'.join('"%s"' % s for s in sources) + '\n')
